/*
 * Only inflates a fixed layout; it reads and stores nothing, and any text or links it shows come
 * from that layout.
 */
package com.fenrozo.vsa.schoolapp.contactus;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.fenrozo.vsa.schoolapp.R;

// The school's contact details
public class ContactUsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
    }
}
