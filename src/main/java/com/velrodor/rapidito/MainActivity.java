/*
 * Hosts the Capacitor bridge, registering the update plugin before super.onCreate builds the
 * bridge.
 */
package com.velrodor.rapidito;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		registerPlugin(ActualizadorPlugin.class);
		super.onCreate(savedInstanceState);
	}
}
