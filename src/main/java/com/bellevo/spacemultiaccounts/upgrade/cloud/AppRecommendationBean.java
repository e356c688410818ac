/*
 * Plain data holder for one entry of the app recommendation list that AppRecommendationJsonParser
 * loads from disk: a name, an integer mcc, two string lists and a channelFrom and channelTo pair
 * of longs. It has no logic, and every getter returns its field exactly as stored.
 */
package com.bellevo.spacemultiaccounts.upgrade.cloud;

import java.util.List;

public class AppRecommendationBean {
    private String name;
    private int mcc;
    /**
     * The setter stores the list reference it is given without copying, so later changes made by
     * the caller show through the getter; the same holds for top_apps.
     */
    private List<String> Recommend_apps;
    private List<String> top_apps;
    private long channelFrom;
    private long channelTo;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMcc() {
        return mcc;
    }

    public void setMcc(int mcc) {
        this.mcc = mcc;
    }

    public List<String> getRecommend_apps() {
        return Recommend_apps;
    }

    public void setRecommend_apps(List<String> recommend_apps) {
        Recommend_apps = recommend_apps;
    }

    public List<String> getTop_apps() {
        return top_apps;
    }

    public void setTop_apps(List<String> top_apps) {
        this.top_apps = top_apps;
    }

    public long getChannelFrom() {
        return channelFrom;
    }

    public void setChannelFrom(long channelFrom) {
        this.channelFrom = channelFrom;
    }

    public long getChannelTo() {
        return channelTo;
    }

    public void setChannelTo(long channelTo) {
        this.channelTo = channelTo;
    }
}
