/*
 * Stand-in for the TalkingData SDK's TalkingDataProfile (com.tendcloud.tenddata), which is not
 * served here: the account profile that TalkingDataSDK reports.
 */
package com.tendcloud.tenddata;

public class TalkingDataProfile {
    private String m_name = null;

    public static TalkingDataProfile createProfile() {
        return new TalkingDataProfile();
    }

    public void setName(String name) {
        m_name = name;
    }

    @Override
    public String toString() {
        return "{name=" + m_name + "}";
    }
}
