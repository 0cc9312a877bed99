/*
 * Listener for received history entries, integer-coded failures, and a completion signal.
 */
package com.zenlator.bgmlib.inter;

import com.zenlator.bgmlib.entity.BgmHistoryEntity;

public interface Callback {
    void onFailure(int type);
    void onReceiveHistory(BgmHistoryEntity entity);
    void onComplete();
}
