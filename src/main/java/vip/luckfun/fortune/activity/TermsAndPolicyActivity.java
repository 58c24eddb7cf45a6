/*
 * Full-screen activity that shows a title and a web page, both passed in the launching intent as
 * the "title" and "path" extras. The back image simply finishes it. The WebView has JavaScript on
 * and zoom off.
 */
package vip.luckfun.fortune.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import vip.luckfun.fortune.R;

public class TermsAndPolicyActivity extends AppCompatActivity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_policy);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Intent intent = getIntent();
        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A missing extra yields null, which TextView shows as empty text.
        String title = intent.getStringExtra("title");
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(title);
        String path = intent.getStringExtra("path");
        WebView webView = findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(false);
        settings.setJavaScriptEnabled(true);
        // The path extra is passed to loadUrl unchanged, so it must be a full URL the WebView can
        // load.
        webView.loadUrl(path);
    }
}
