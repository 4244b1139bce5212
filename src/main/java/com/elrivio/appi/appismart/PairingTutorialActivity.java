/*
 * Plays two animated pairing tutorials from raw resources with Glide and closes with RESULT_OK
 * when the ready button is tapped. Unlike the popups, it keeps the default back behaviour, which
 * finishes without setting a result, so the caller gets RESULT_CANCELED.
 */
package com.elrivio.appi.appismart;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

public class PairingTutorialActivity extends AppCompatActivity implements View.OnClickListener {

    public ImageView animationImage;
    public ImageView coverAnimationImage;
    public Button readyButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pairing_tutorial);


        this.animationImage = (ImageView) findViewById(R.id.pairing_tutorial_animation_img);
        // Retrieving the request manager through this activity ties each load to the activity's
        // lifecycle, the same way Glide.with(this) does.
        Glide.get(this).getRequestManagerRetriever().get(this).load(R.raw.tuto_sync_bt).into(this.animationImage);

        this.coverAnimationImage = (ImageView) findViewById(R.id.pairing_covr_tutorial_animation_img);
        Glide.get(this).getRequestManagerRetriever().get(this).load(R.raw.tuto_sync_bt_covr).into(this.coverAnimationImage);

        this.readyButton = (Button) findViewById(R.id.pairing_tutorial_popup_ready_btn);
        this.readyButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.pairing_tutorial_popup_ready_btn :
                // Tapping ready is the only way this screen reports RESULT_OK.
                this.setResult(RESULT_OK);
                this.finish();
                break;
        }
    }


}
