// Stand-in: part of the data binding runtime (com.android.databinding:library), which no registry
// serves.
package android.databinding;

import android.view.View;
import android.view.ViewStub;

/**
 * Wraps a ViewStub of a bound layout. Once the stub inflates, the inflated layout is bound (null
 * when its layout has no binding) and the containing binding runs its bindings again.
 */
public class ViewStubProxy {
    private ViewDataBinding mContainingBinding;
    private ViewDataBinding mViewDataBinding;

    public ViewStubProxy(ViewStub viewStub) {
        viewStub.setOnInflateListener(new ViewStub.OnInflateListener() {
            @Override
            public void onInflate(ViewStub stub, View inflated) {
                mViewDataBinding = DataBindingUtil.bind(inflated, stub.getLayoutResource());
                if (mContainingBinding != null) {
                    mContainingBinding.invalidateAll();
                }
            }
        });
    }

    /** The binding the stub belongs to. */
    public void setContainingBinding(ViewDataBinding containingBinding) {
        mContainingBinding = containingBinding;
    }

    /** The binding of the inflated layout. */
    public ViewDataBinding getBinding() {
        return mViewDataBinding;
    }
}
