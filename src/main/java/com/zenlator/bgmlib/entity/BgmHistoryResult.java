/*
 * Groups a begin index, end index, count and record list; toString leaves the list out.
 */
package com.zenlator.bgmlib.entity;

import java.util.List;

public class BgmHistoryResult {

    public int endEventIndex;//结束下标
    public int beginEventIndex;//开始下标
    public int count;
    public List<BgmHistoryEntity> list;


    @Override
    public String toString() {
        return "BgmHistoryResult{" +
                "endEventIndex=" + endEventIndex +
                ", beginEventIndex=" + beginEventIndex +
                ", count=" + count +
                '}';
    }
}
