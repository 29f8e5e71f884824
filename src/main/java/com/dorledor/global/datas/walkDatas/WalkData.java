/*
 * Wraps one WalkObjectData in a field named walk, which is null until set.
 */
package com.dorledor.global.datas.walkDatas;

public class WalkData {

    private WalkObjectData walk;

    public WalkObjectData getWalk() {
        return walk;
    }

    public void setWalk(WalkObjectData walk) {
        this.walk = walk;
    }
}
