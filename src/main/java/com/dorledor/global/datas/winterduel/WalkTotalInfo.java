/*
 * Holds a list of weekly results that Gson reads under the key "weeks" and answers questions
 * across them. It can give the last week, the week that holds a given walk, the running distance
 * lead up to a walk, and the won/not-won week counts. Distances are signed relative to
 * User.CurrentUser.
 */
package com.dorledor.global.datas.winterduel;

import com.google.gson.annotations.SerializedName;
import com.dorledor.global.models.User;

import java.io.Serializable;
import java.util.List;

public class WalkTotalInfo implements Serializable {
    public WalkTotalInfo(){

    }

    @SerializedName("weeks")
    private List<WalkWeekInfo> weekInfoList;

    public List<WalkWeekInfo> getWeekInfoList() {
        return weekInfoList;
    }

    public WalkWeekInfo getLastWeekInfo() {
        // Returns the last element of the list, and an empty list throws
        // IndexOutOfBoundsException.
        return weekInfoList.get(weekInfoList.size() -1);
    }

    /**
     * Searches the weeks in list order and returns the first one that contains a walk with this
     * id, or null if none does.
     */
    public WalkWeekInfo findWeekForWalk(String walkID){

        for(WalkWeekInfo walkWeekInfo:weekInfoList){
            for(Walk walk:walkWeekInfo.getWalkList()){
                if(walk.getId().equals(walkID))
                    return walkWeekInfo;
            }
        }
        return null;
    }

    public float getDeltaDistanceForWalk(WalkWeekInfo walkWeekInfo, String walkID){
        // Builds a running lead in list order: the current user's walks add and the other walks
        // subtract, up to and including walkID. For example, own 3, other 5, then own 4 as the
        // target gives 2. If walkID is absent, the whole week is summed.
        float sum=0;
        for(Walk walk:walkWeekInfo.getWalkList()){
            if(walk.getUser().equals(User.CurrentUser.userId)){
                sum+=walk.getDistance();
            } else {
                sum-=walk.getDistance();
            }
            if(walk.getId().equals(walkID)){
                break;
            }
        }
        return sum;
    }


    public int[] getWonWeekInfo(){
        int wonWeeks[]=new int[2]; // [0] weeks won, [1] weeks not won
        for(WalkWeekInfo walkWeekInfo:weekInfoList){
            // Any week where isMeWinner is false counts as not won. That includes every week when
            // the current user has no duel.
            if(walkWeekInfo.isMeWinner()){
                wonWeeks[0]++;
            } else {
                wonWeeks[1]++;
            }
        }
        return wonWeeks;
    }


}
