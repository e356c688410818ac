// Stand-in for the maker's private album screen (com.jack.privatealbum.AlbumActivity): a plain
// activity that says what it is.
package com.jack.privatealbum;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class AlbumActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setPadding(32, 32, 32, 32);
        text.setText("Private Album\n\n(stand-in for the private album of the maker's SDK)");
        setTitle("Private Album");
        setContentView(text);
    }
}
