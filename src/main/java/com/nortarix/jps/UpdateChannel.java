package com.nortarix.jps;

/** A preset update source of an app: its name, update URL and app id. */
public class UpdateChannel {
  private final String name;
  private final String url;
  private final String appId;
  private final boolean continuousUpdateChecks;

  public UpdateChannel(String name, String url, String appId, boolean continuousUpdateChecks) {
    this.name = name;
    this.url = url;
    this.appId = appId;
    this.continuousUpdateChecks = continuousUpdateChecks;
  }

  public String getName() {
    return name;
  }

  public String getUrl() {
    return url;
  }

  public String getAppId() {
    return appId;
  }

  public boolean isContinuousUpdateChecks() {
    return continuousUpdateChecks;
  }
}
