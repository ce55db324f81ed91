/*
 * Declares the calls Ipay88Loader makes on the class it loads by reflection, which must implement
 * this interface.
 */
package com.talrovel.client.registration;

import android.app.Activity;

/** 
*   Interface definition for the Ipay88Implementation project
*
*/
public interface Ipay88Api
{
	public boolean pay(Activity activity, String merchantCode, String merchantKey, String amount, String refNo, String desc, String username, String email, String contact, int eRequestCode);

    public int getStatus();

    public String getDescription();

}
