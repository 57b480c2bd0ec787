/*
 * Routes each launch to the licence entry screen when the stored licence is missing or empty, or
 * when GET1 is pidalicen, and otherwise to the waiting screen, then closes itself.
 */
package net.quadelor.dondeanda;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

public class Home extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String licencia = sharedPreferences.getString("licencia", "");

        // Esperandosms.vayaahome() sends GET1=pidalicen to ask for the licence
        if ("pidalicen".equals(getIntent().getStringExtra("GET1")) || licencia.equals("")) {
            startActivity(new Intent(this, Inputlicencia.class));
        } else {
            startActivity(new Intent(this, Esperandosms.class));
        }
        // Finishing keeps Home off the back stack, so Back from the next screen does not route
        // again.
        finish();
    }
}
