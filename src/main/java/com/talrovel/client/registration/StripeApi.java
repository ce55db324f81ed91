package com.talrovel.client.registration;

import android.app.Activity;

/** 
*   Interface definition for the Stripe implementation project
*
*/
public interface StripeApi
{
	/**
	 * Implemented by the class that StripeLoader loads by name. Every argument is passed through
	 * unchanged.
	 */
	public boolean pay(Activity activity, String token,String name, String email, String desc, String currency, int amounttostripe);

}
