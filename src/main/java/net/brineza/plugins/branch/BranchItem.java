package net.brineza.plugins.branch;

import android.content.Intent;

import androidx.annotation.Nullable;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.PrefHelper;
import io.branch.referral.validators.IntegrationValidator;

import java.util.Collections;
import java.util.Map;

import net.brineza.helper.VPlayApplication;
import net.brineza.helper.VPlayHelper;
import net.brineza.plugins.AbstractPluginItem;
import net.brineza.plugins.IApplicationListener;
import net.brineza.plugins.Utils;

import org.json.JSONObject;

/**
 * Bridges the Branch SDK to a native plugin object identified by the pointer passed to the
 * superclass.
 */
public class BranchItem extends AbstractPluginItem {
    static {
        VPlayHelper.getInstance().addApplicationListener(new IApplicationListener() {
            public void onApplicationCreate(VPlayApplication application) {
                // Early init of branch: the instance is made at app start, but its session waits
                // for the item, which starts it with its key and the launch intent's data.
                Branch.expectDelayedSessionInitialization(true);
                Branch.getAutoInstance(application);
            }
        });
    }

    /**
     * Every session init and reInit reports through this listener; referringParams may be null and
     * converts to an empty map then.
     */
    private Branch.BranchReferralInitListener branchListener = new Branch.BranchReferralInitListener() {
        @Override
        public void onInitFinished(@Nullable JSONObject referringParams, @Nullable BranchError error) {
            BranchItem.onReferralReceived(m_nativeRef, Utils.toMap(referringParams));
        }
    };

    public BranchItem(long cppPointer, String apiKey, String userId, Map<String, String> metaData, boolean loggingEnabled) {
        super(cppPointer);
        log("Init Branch item: key=" + apiKey);

        if (loggingEnabled)
            Branch.enableLogging();

        // The key is written to preferences before any session starts, so the session uses it
        // rather than a manifest value.
        PrefHelper.getInstance(getActivity().getApplicationContext()).setBranchKey(apiKey);
        // Waits at most 3000 ms for the Play Store install referrer before the session continues.
        Branch.setPlayStoreReferrerCheckTimeout(3000);

        setUserId(userId);
        // An empty old map means nothing is removed, only the given entries are set.
        setRequestMetadata(Collections.<String, String>emptyMap(), metaData);

        // Start the branch session with the data of the launch intent.
        final Intent intent = getActivity().getIntent();
        // The launch intent may be null, and then no link data is passed.
        Branch.sessionBuilder(getActivity())
                .withCallback(branchListener)
                .withData(intent == null ? null : intent.getData())
                .init();
    }

    /**
     * A new intent on the running activity starts a fresh session so that a link opened later
     * still reaches the callback.
     */
    @Override
    public void onPluginNewIntent(Intent intent) {
        reInitBranch(intent);
    }

    public void setLoggingEnabled(boolean enabled) {
        if (enabled)
            Branch.enableLogging();
        else
            Branch.disableLogging();
    }

    public void validateIntegration() {
        IntegrationValidator.validate(Utils.getQtActivity());
    }

    /**
     * Any identified user is logged out first, so null or empty leaves the session anonymous. The
     * new identity is set once the logout finishes, as a finished logout clears Branch's queue.
     */
    public void setUserId(final String userId) {
        final Branch instance = Branch.getInstance();
        if (instance.isUserIdentified()) {
            instance.logout(new Branch.LogoutStatusListener() {
                @Override
                public void onLogoutFinished(boolean loggedOut, BranchError error) {
                    setIdentity(instance, userId);
                }
            });
        } else {
            setIdentity(instance, userId);
        }
    }

    private static void setIdentity(Branch instance, String userId) {
        if (userId != null && !userId.isEmpty())
            instance.setIdentity(userId);
    }

    /**
     * Keys present in oldMetaData but not in metaData are removed; those in metaData are set or
     * overwritten.
     */
    public void setRequestMetadata(Map<String, String> oldMetaData, Map<String, String> metaData) {
        final Branch instance = Branch.getInstance();
        // Clear metadata we removed.
        for (final Map.Entry<String, String> entry : oldMetaData.entrySet()) {
            if (!metaData.containsKey(entry.getKey())) {
                PrefHelper.getInstance(Utils.getQtActivity())
                        .getRequestMetadata().remove(entry.getKey());
            }
        }
        // Set request metadata.
        for (final Map.Entry<String, String> entry : metaData.entrySet()) {
            instance.setRequestMetadata(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Intents without data are ignored and keep the current session.
     */
    private void reInitBranch(@Nullable Intent intent) {
        if (intent != null && intent.getData() != null) {
            log("ReInit branch with intent: " + intent.getData());
            Branch.sessionBuilder(getActivity())
                .withCallback(branchListener)
                .withData(intent.getData())
                .reInit();
        }
    }

    public static native void onReferralReceived(
        long cppPointer,
        Map<String, Object> referralParams
    );
}
