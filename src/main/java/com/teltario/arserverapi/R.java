package com.teltario.arserverapi;

public final class R {

	public static final class string {

		public static final int app_name = 0x7f0f006f;
		public static final int app_ver = 0x7f0f0070;
	}
}
