package com.dradavex.webview;

public final class R {
	private R() {
	}
	
	//anim start
	public static final class anim {
		private anim() {			
		}
		
		public static final int slide_down = 2130837504;
		public static final int slide_up = 2130837505;
	}	
}
