/*
 * Parsed form of the local cloud setting config: a list of CloudConfigBean entries plus a lookup
 * by channel. A static flag, set once when the class loads, sends every lookup to the "test"
 * channel.
 */
package com.bellevo.spacemultiaccounts.upgrade.cloud;

import android.os.Environment;
import android.text.TextUtils;

import com.bellevo.spacemultiaccounts.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CloudSettingConfig {

    private List<CloudConfigBean> cloud_config = new ArrayList<>();

    private static boolean IS_CLOUD_TEST = false;

    static {
        // The flag is true when a CloudTest entry exists in a folder named after the package on
        // external storage. It is checked only at class load, so creating the file later has no
        // effect until the process restarts.
        File testFlag = new File(Environment.getExternalStorageDirectory(), AppUtils.getContext().getPackageName() + "/CloudTest");
        if (testFlag.exists()) {
            IS_CLOUD_TEST = true;
        } else {
            IS_CLOUD_TEST = false;
        }
    }

    public List<CloudConfigBean> getCloud_config() {
        return cloud_config;
    }

    public void setCloud_config(List<CloudConfigBean> cloud_config) {
        this.cloud_config = cloud_config;
    }

    public CloudConfigBean getCloudConfigBeanByChannel(String channel) {
        //测试版本采用test渠道配置
        if (IS_CLOUD_TEST) {
            channel = "test";
        }
        // Returns null when the list is null or empty, the channel is empty, or nothing matches;
        // otherwise returns the first entry whose channel equals the request.
        if (cloud_config != null && cloud_config.size() > 0) {
            if (TextUtils.isEmpty(channel)) {
                return null;
            }
            for (CloudConfigBean bean : cloud_config) {
                if (channel.equals(bean.getChannel())) {
                    return bean;
                }
            }
        }
        return null;
    }
}
