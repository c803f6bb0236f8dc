// Stand-in for Google Play Billing: the billing client. It answers unpaid: its catalogue and
// purchases are empty until a test fills them.
package m1;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class b_2 extends a_2 {
    /** The SKUs on sale. */
    public static final List<SkuDetails> catalogue = new CopyOnWriteArrayList<>();
    /** The purchases owned and not yet consumed. */
    public static final List<Purchase> purchases = new CopyOnWriteArrayList<>();
    /** The last client created. */
    public static b_2 client;

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public final String b = "stand-in";
    public final Handler c = new Handler(Looper.getMainLooper());
    public final Context e;
    public final i_2 purchasesListener;
    public boolean h, j, k, m, n, o, p;
    private boolean connected;

    public b_2(Context context, i_2 purchasesListener) {
        this.e = context;
        this.purchasesListener = purchasesListener;
        client = this;
    }

    @Override
    public void a(j_2 params, k_2 listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails sku : catalogue) {
            if (params.b.contains(sku.a()) && sku.b().equals(params.a)) {
                found.add(sku);
            }
        }
        listener.a(p_2.i, found);
    }

    @Override
    public boolean b() {
        return connected;
    }

    @Override
    public void c(final c_2 listener) {
        connected = true;
        h = j = k = m = n = o = p = true;
        c.post(new Runnable() {
            @Override
            public void run() {
                listener.a(p_2.i);
            }
        });
    }

    @Override
    public void d(String purchaseToken, g_2 listener) {
        for (Purchase purchase : purchases) {
            if (purchase.c.optString("purchaseToken").equals(purchaseToken)) {
                purchases.remove(purchase);
                listener.a(p_2.i, purchaseToken);
                return;
            }
        }
        e_2 notOwned = new e_2();
        notOwned.a = 8;
        notOwned.b = "Item not owned.";
        listener.a(notOwned, purchaseToken);
    }

    /** Reports a failed purchase flow to the purchases listener. */
    public void e(e_2 result) {
        purchasesListener.a(result, null);
    }

    /** Runs callable on a background thread; the caller waits on the Future with its timeout. */
    public Future g(Callable callable, long timeoutMs, Runnable onTimeout, Handler handler) {
        return executor.submit(callable);
    }
}
