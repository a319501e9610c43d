/*
 * Stores the typed e-mail, the chosen role and a student id in the "vsaprefer" preferences, then
 * starts PortalViewActivity for a result. A stored user_type skips the form, and a result of 1
 * from the Portal clears the fields for the next sign-in.
 */
package com.fenrozo.vsa.schoolapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

// The launcher: stores the user's e-mail, role and student id for the Portal, and opens it.
public class LoginActivity extends AppCompatActivity {
    /**
     * Request code that onActivityResult matches, so only results from the Portal can clear the
     * form.
     */
    private static final int PORTAL = 1001;
    private SharedPreferences prefers;
    private EditText email, studentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        prefers = getApplicationContext().getSharedPreferences("vsaprefer", Context.MODE_PRIVATE);
        email = findViewById(R.id.email);
        studentId = findViewById(R.id.studentId);
        RadioGroup role = findViewById(R.id.role);
        findViewById(R.id.signIn).setOnClickListener(v -> {
            String userEmail = email.getText().toString().trim();
            // A blank or spaces-only e-mail trims to empty, so the toast shows and nothing is
            // stored or opened.
            if (userEmail.isEmpty()) {
                Toast.makeText(this, R.string.error_email, Toast.LENGTH_LONG).show();
                return;
            }
            int checked = role.getCheckedRadioButtonId();
            // Role ids map to their names, and any other id, including -1 when no button is
            // checked, is stored as student. The student id is stored even when it is empty.
            prefers.edit()
                    .putString("user_email", userEmail)
                    .putString("user_type", checked == R.id.staff ? "staff" : checked == R.id.parent ? "parent" : "student")
                    .putString("child1_id", studentId.getText().toString().trim())
                    .apply();
            openPortal();
        });
        if (prefers.contains("user_type")) {
            openPortal();
        }
    }

    private void openPortal() {
        startActivityForResult(new Intent(this, PortalViewActivity.class), PORTAL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PORTAL && resultCode == 1) {
            // Logged out: sign in again
            email.setText("");
            studentId.setText("");
        }
    }
}
