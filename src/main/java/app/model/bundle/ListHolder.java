/*
 * Wraps a list of Configuration items; the constructor keeps the caller's list reference itself,
 * not a copy, as the object's only state.
 */
package app.model.bundle;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.RecentlyNonNull;

import java.util.List;

import configs.Configuration;

import hosts.Host;

public class ListHolder {
    private final List<Configuration> items;

    public ListHolder(@RecentlyNonNull Context context, @RecentlyNonNull List<Configuration> items, @RecentlyNonNull Bundle metaData, Host host) {
        this.items = items;
    }
}
