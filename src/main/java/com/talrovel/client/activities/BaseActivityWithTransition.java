/*
 * Each finish and both startActivity overloads play a slide animation right after the call.
 * Subclasses can override the two apply methods.
 */
package com.talrovel.client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.br.vivo.travelwifi.R;

public class BaseActivityWithTransition extends AppCompatActivity
{

	@Override
	public void finish()
	{
		super.finish();
		// overridePendingTransition must run after finish or startActivity to affect that
		// transition.
		applyFinishTransition();
	}

	protected void applyFinishTransition()
	{
		overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
	}

	@Override
	public void startActivity(Intent intent)
	{
		super.startActivity(intent);
		applyStartTransition();
	}

	@Override
	public void startActivity(Intent intent, Bundle options)
	{
		super.startActivity(intent, options);
		applyStartTransition();
	}

	protected void applyStartTransition()
	{
		overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
	}
}
