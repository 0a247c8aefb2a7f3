/*
 * Plain holder for one styled run of text: a string, a size in dp and a colour int, with an empty
 * constructor and a getter and setter for each field.
 */
package com.selrifen.www.selflearning.data.bean;

/**
 * One styled piece of a label: its text, its size in dp and its colour.
 */
public class Text {

    private int textSizeInDp;
    /**
     * Holds whatever int the caller passes; nothing here checks what kind of colour value it is.
     */
    private int textColor;
    private String text;

    public Text() {
    }

    public Text(int textSizeInDp, int textColor, String text) {
        this.textSizeInDp = textSizeInDp;
        this.textColor = textColor;
        this.text = text;
    }

    public int getTextSizeInDp() {
        return textSizeInDp;
    }

    public void setTextSizeInDp(int textSizeInDp) {
        this.textSizeInDp = textSizeInDp;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
