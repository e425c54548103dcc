/*
 * Holds the keys of the intent extras that the player activity reads at launch, plus shared
 * numeric codes. Activities that start the player put their values under these keys.
 */
package com.zalbevo.cubisdk;

/**
 * Constants relevant to Cubi SDK.
 */
public interface CubiConstants {
	public static final String CUBI_SESSION_ID="CUBI_SDK_SESSION_ID";
	public static final String CUBI_PRODUCT_ID="CUBI_SDK_PRODUCT_ID";
	public static final String CUBI_MW_URL="CUBI_SDK_MW_URL";
	public static final String CUBI_CONTENT_URL="CUBI_SDK_CONTENT_URL";
	public static final String CUBI_OPERATOR_ID="CUBI_OPERATOR_ID";
	public static final String CUBI_SHOULD_SWIPE="CUBI_SHOULD_SWIPE";
	public static final String CUBI_INITIAL_TIME="CUBI_INITIAL_TIME";
	public static final int CUBI_ERROR_CONNECTION=500;
	public static final int CUBI_ERROR_DRM=1001;
	public static final int CUBI_REQUEST_CODE = 2375;
	public static final String CUBI_IS_TRAILER="CUBI_IS_TRAILER";
}
