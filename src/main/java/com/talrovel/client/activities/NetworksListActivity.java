/*
 * Concrete activity that takes all its behaviour from AbstractNetworksListActivity.
 */
package com.talrovel.client.activities;

import com.talrovel.client.common.activities.AbstractNetworksListActivity;

public class NetworksListActivity extends AbstractNetworksListActivity {

}
