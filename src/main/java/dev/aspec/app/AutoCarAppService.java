/*
 * Android Auto entry point: the host validator accepts the hosts listed in the car library's
 * allowlist array resource, and each session the host opens is an AutoCarSession.
 */
package dev.aspec.app;

import androidx.annotation.NonNull;
import androidx.car.app.CarAppService;
import androidx.car.app.Session;
import androidx.car.app.validation.HostValidator;

/**
 * Android Auto Car App Service entry point.
 */
public class AutoCarAppService extends CarAppService {

    @NonNull
    @Override
    public HostValidator createHostValidator() {
        return new HostValidator.Builder(getApplicationContext())
                .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
                .build();
    }

    @Override
    public Session onCreateSession() {
        // A fresh session per host connection; that session registers the media token and shows
        // the playlist screen.
        return new AutoCarSession();
    }
}
