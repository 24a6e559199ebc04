// Stand-in: part of the data binding runtime (com.android.databinding:library), which no registry
// serves. The binding classes name the ViewStubProxy by this obfuscated name.
package android.databinding;

import android.view.View;
import android.view.ViewStub;

/**
 * Wraps a ViewStub of a bound layout. Once the stub inflates, the inflated layout is bound (b,
 * null when its layout has no binding) and the containing binding (e) runs its bindings again.
 */
public class l {
    /** The binding the stub belongs to. */
    public ViewDataBinding e;
    /** The binding of the inflated layout. */
    public ViewDataBinding b;

    public l(ViewStub viewStub) {
        viewStub.setOnInflateListener(new ViewStub.OnInflateListener() {
            @Override
            public void onInflate(ViewStub stub, View inflated) {
                b = DataBindingUtil.bind(inflated, stub.getLayoutResource());
                if (e != null) {
                    e.e();
                }
            }
        });
    }
}
