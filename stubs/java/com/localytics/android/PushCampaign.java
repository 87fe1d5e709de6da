// Stand-in for the Localytics SDK's push campaign (the app only passes it through).
package com.localytics.android;

public class PushCampaign {
}
