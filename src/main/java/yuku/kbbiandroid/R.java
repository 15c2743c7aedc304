package yuku.kbbiandroid;

public final class R {
	private R() {}
	public static final class attr {
		private attr() {}
		public static final int backgroundColor = 0x7f020033;
		public static final int keywords = 0x7f02009a;
		public static final int primaryTextColor = 0x7f0200e7;
		public static final int refreshInterval = 0x7f0200f0;
		public static final int secondaryTextColor = 0x7f0200f6;
	}
	public static final class bool {
		private bool() {}
		public static final int ga_autoActivityTracking = 0x7f030003;
		public static final int ga_reportUncaughtExceptions = 0x7f030004;
	}
	public static final class drawable {
		private drawable() {}
		public static final int ic_2_action_about = 0x7f06006d;
		public static final int ic_action_copy = 0x7f06006e;
		public static final int ic_action_share = 0x7f06006f;
	}
	public static final class id {
		private id() {}
		public static final int empty = 0x7f070064;
		public static final int fragment_definition = 0x7f07006d;
		public static final int fragment_word_list = 0x7f07006e;
		public static final int lsWords = 0x7f070082;
		public static final int menuAbout = 0x7f070084;
		public static final int menuCopy = 0x7f070085;
		public static final int menuShare = 0x7f070086;
		public static final int menuSuggest = 0x7f070087;
		public static final int pane = 0x7f070094;
		public static final int searchView = 0x7f0700a2;
		public static final int webview = 0x7f0700d5;
	}
	public static final class layout {
		private layout() {}
		public static final int activity_main = 0x7f09001c;
		public static final int fragment_definition = 0x7f090023;
		public static final int fragment_word_list = 0x7f090024;
		public static final int item_word = 0x7f090025;
	}
	public static final class menu {
		private menu() {}
		public static final int activity_main = 0x7f0a0000;
		public static final int fragment_definition = 0x7f0a0001;
	}
	public static final class mipmap {
		private mipmap() {}
		public static final int ic_launcher = 0x7f0b0000;
	}
	public static final class string {
		private string() {}
		public static final int about_text = 0x7f0c0027;
		public static final int about_title = 0x7f0c0028;
		public static final int app_name = 0x7f0c0038;
		public static final int copied = 0x7f0c004b;
		public static final int copy = 0x7f0c004c;
		public static final int ga_trackingId = 0x7f0c004d;
		public static final int menuSuggest = 0x7f0c004e;
		public static final int ok = 0x7f0c004f;
		public static final int search_hint = 0x7f0c0050;
		public static final int share = 0x7f0c0052;
		public static final int word_not_found = 0x7f0c0054;
	}
	public static final class style {
		private style() {}
		public static final int AppTheme = 0x7f0d0006;
	}
	public static final class styleable {
		private styleable() {}
		public static final int com_admob_android_ads_AdView_backgroundColor = 0x00000000;
		public static final int com_admob_android_ads_AdView_keywords = 0x00000001;
		public static final int com_admob_android_ads_AdView_primaryTextColor = 0x00000002;
		public static final int com_admob_android_ads_AdView_refreshInterval = 0x00000003;
		public static final int com_admob_android_ads_AdView_secondaryTextColor = 0x00000004;
		public static final int[] com_admob_android_ads_AdView = {
			0x7f020033, 0x7f02009a, 0x7f0200e7, 0x7f0200f0,
			0x7f0200f6
		};
	}
}
