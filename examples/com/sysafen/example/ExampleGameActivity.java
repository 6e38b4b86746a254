package com.sysafen.example;

import android.app.Activity;
import android.os.Bundle;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.connector.FglEnhance;

/**
 * The game's part: its main activity starts the in-app purchase connector and the runtime.
 */
public class ExampleGameActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		FglEnhance.initialize(this);
		Enhance.onCreate(this);
	}
}
