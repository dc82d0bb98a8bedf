package com.sydelix.lcm.store;

import android.app.Application;

/**
 * The Application base that the store module asks of an app: the app's application class extends
 * it, so the store providers run in an application of their own module's kind.
 */
public class StoreProviderApplication extends Application {
}
