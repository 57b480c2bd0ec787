/*
 * Shows a licence entry screen built in code, one text field over an OK button; a non-blank entry
 * is trimmed, saved under licencia in default shared preferences, and the waiting screen replaces
 * this one.
 */
package net.quadelor.dondeanda;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

public class Inputlicencia extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText input = new EditText(this);
        input.setHint("Ingrese su Licencia");
        layout.addView(input);

        Button ok = new Button(this);
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes an all-space entry empty and stores " abc " as "abc".
                String licencia = input.getText().toString().trim();
                if (licencia.equals("")) {
                    Toast.makeText(getBaseContext(), "Ingrese la Licencia!!", Toast.LENGTH_LONG).show();
                    // Nothing is saved and the screen stays open for another try.
                    return;
                }
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Inputlicencia.this).edit();
                editor.putString("licencia", licencia);
                // apply() updates the in-memory preferences at once and writes to disk later, so
                // the next screen already reads the new value.
                editor.apply();
                startActivity(new Intent(getBaseContext(), Esperandosms.class));
                finish();
            }
        });
        layout.addView(ok);

        setContentView(layout);
    }
}
