/*
 * Declares a class with no fields or methods, so it holds no data.
 */
package com.dorledor.global.datas.catwalkLastestImageDatas;

public class LatestFBObjectID {

}
