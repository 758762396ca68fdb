package com.obtania.forummaoyt.bean;

/**
 * One slide of the home page picture loop, filled by Gson from a "picLoop" item, so the field
 * names are the JSON keys. pic is the picture address shown by SlideImage; tid is the thread
 * opened when the slide is tapped.
 */
public class PictureLoop {

    private String tid;
    private String pic;

    public String getTid() {
        return tid;
    }

    public String getPic() {
        return pic;
    }
}
