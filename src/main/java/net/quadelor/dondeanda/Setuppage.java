/*
 * Edits four settings held in default shared preferences: one field per key in CAMPOS, prefilled
 * with the stored value or empty, and a Guardar button that writes every field back and closes the
 * screen.
 */
package net.quadelor.dondeanda;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class Setuppage extends AppCompatActivity {

    /**
     * Field i edits key CAMPOS[i], and the password masking is tied to index 3, so reordering the
     * keys moves the mask to another field.
     */
    private static final String[] CAMPOS = {"telefono", "email", "tipodeenvio", "password"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText[] inputs = new EditText[CAMPOS.length];
        for (int i = 0; i < CAMPOS.length; i++) {
            inputs[i] = new EditText(this);
            inputs[i].setHint(CAMPOS[i]);
            inputs[i].setText(sharedPreferences.getString(CAMPOS[i], ""));
            layout.addView(inputs[i]);
        }
        // Masking only changes how the field shows its text; the value saved is the text as typed.
        inputs[3].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        Button guardar = new Button(this);
        guardar.setText("Guardar");
        guardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                for (int i = 0; i < CAMPOS.length; i++) {
                    // Every key is written on each save, unchanged ones too, and a cleared field
                    // stores "" rather than removing its key.
                    editor.putString(CAMPOS[i], inputs[i].getText().toString());
                }
                editor.apply();
                finish();
            }
        });
        layout.addView(guardar);

        setContentView(layout);
    }
}
