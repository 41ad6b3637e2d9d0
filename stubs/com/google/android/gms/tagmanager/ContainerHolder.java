// Stand-in for Google Play services (com.google.android.gms.tagmanager.ContainerHolder; not served
// by any registry here): holds the loaded container; its status tells whether loading succeeded.
package com.google.android.gms.tagmanager;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class ContainerHolder implements Result {
    public interface ContainerAvailableListener {
        void onContainerAvailable(ContainerHolder containerHolder, String containerVersion);
    }

    private final Container aContainer;
    private ContainerAvailableListener aListener;

    ContainerHolder(Container container) {
        aContainer = container;
    }

    public Container getContainer() {
        return aContainer;
    }

    @Override
    public Status getStatus() {
        return aContainer != null ? Status.RESULT_SUCCESS : Status.RESULT_INTERNAL_ERROR;
    }

    public void setContainerAvailableListener(ContainerAvailableListener listener) {
        aListener = listener;
    }
}
