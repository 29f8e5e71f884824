/*
 * Holds up to two image-and-name pairs for one page; the constructor fills the first pair, and the
 * second pair stays null until setImage2 and setName2 are called.
 */
package com.dorledor.global.models;

public class FeaturePage {

    public String image1;
    public String name1;
    public String image2;
    public String name2;


    public FeaturePage(String image, String name) {
        this.image1 = image;
        this.name1 = name;
    }

    public String getImage1() {
        return image1;
    }

    public String getName1() {
        return name1;
    }

    public String getImage2() {
        return image2;
    }

    public String getName2() {
        return name2;
    }

    public void setImage2(String image) {
        this.image2 = image;
    }

    public void setName2(String name) {

        this.name2 = name;
    }

}
