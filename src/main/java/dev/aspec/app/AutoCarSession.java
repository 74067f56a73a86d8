package dev.aspec.app;

import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.Session;
import androidx.car.app.media.MediaPlaybackManager;

/**
 * Car App Session for Android Auto.
 * Creates the initial MainMediaScreen and registers the media playback token.
 */
public class AutoCarSession extends Session {

    @NonNull
    @Override
    public Screen onCreateScreen(@NonNull Intent intent) {
        CarContext carContext = getCarContext();
        
        // Register our MediaSession token with the car host.
        // If a token is already available, register immediately;
        // otherwise register once SessionTokenHolder becomes ready.
        registerCarToken(carContext);
        SessionTokenHolder.onReady(() -> registerCarToken(carContext));
        
        return new MainMediaScreen(carContext);
    }
    
    private void registerCarToken(CarContext carContext) {
        MediaSessionCompat.Token token = SessionTokenHolder.get();
        if (token != null) {
            try {
                MediaPlaybackManager playbackManager = carContext.getCarService(MediaPlaybackManager.class);
                playbackManager.registerMediaPlaybackToken(token);
            } catch (Exception ignored) {
                // Registration is best-effort
            }
        }
    }
}
