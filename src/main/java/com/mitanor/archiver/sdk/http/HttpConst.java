/*
 * Holds the endpoint addresses the SDK requests; the query-style entries end in '?' so that
 * requestGet can append encoded parameters directly.
 */
package com.mitanor.archiver.sdk.http;

public interface HttpConst {
    String BASEURL = "https://app2.appstore.example/";

    String COUNTRY = BASEURL + "get_country";
    String HOLIDAY = BASEURL + "config_holiday?ver=1.1";
    String USER_NO_REAL_NAME = BASEURL + "user_no_real_name";

    String APP_UPDATE = "https://cache-app2.appstore.example/detail_id_sdk?";
    String APP_PRIVACY = "https://cache-app2.appstore.example/app_privacy?";
    String DOWNLOAD_ZIP = "https://app2.gamebox.example/app_download_v2?";

    String USER_NONAGE = "http://www.gov.cn/zhengce/zhengceku/2021-09/01/content_5634661.htm";
    /**
     * Each timestamp is read once when this interface is initialized and stays fixed for the life
     * of the process.
     */
    String PRIVACY_AGREEMENT = "https://h5.appstore.example/agreement/app/privacy.html?" + System.currentTimeMillis();
    String USER_AGREEMENT = "https://h5.appstore.example/agreement/user.html?" + System.currentTimeMillis();
}
