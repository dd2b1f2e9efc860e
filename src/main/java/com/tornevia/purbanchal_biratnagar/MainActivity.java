/*
 * Launcher screen that at once opens WebActivity with the baseUrl string as its "url" extra, then
 * finishes so Back cannot return to it.
 */
package com.tornevia.purbanchal_biratnagar;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(MainActivity.this, WebActivity.class);
        intent.putExtra("url", getString(R.string.baseUrl));
        startActivity(intent);
        finish();
    }
}
