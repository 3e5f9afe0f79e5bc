/*
 * Mutable holder for one person's contact details, photo and authority code. String fields start
 * empty and the authority starts at the COMMONUSER code 0. Getters return exactly what was stored,
 * with no validation, so a null passed to a setter comes back as null.
 */
package com.teltario.robot.avatar.authoritymanage.model;

import android.graphics.Bitmap;

import com.teltario.robot.avatar.authoritymanage.constant.AuthorityLevel;

public class PersonInfo {
    private String name = "";
    private String phone = "";
    private String department = "";
    private String email = "";
    private byte[] photoBytes = null;
    private Boolean selected = false;
    private Boolean invited = false;
    /**
     * Stored as a plain int rather than the enum, so setAuthority accepts any number; compare it
     * with AuthorityLevel.getValue().
     */
    private int authority = AuthorityLevel.COMMONUSER.getValue();
    private Bitmap photo = null;
    /**
     * Has no default, so getUserId returns null until setUserId is called.
     */
    private String userId;

    public void setName(String name){
        this.name = name;
    }

    public void setPhone(String phone){
        this.phone = phone;
    }

    public void setEmail(String email){ this.email = email;}

    public void setAuthority(int authority){
        this.authority = authority;
    }

    public void setPhoto(Bitmap photo){
        this.photo = photo;
    }

    public String getName(){
        return name;
    }

    public String getPhone(){
        return phone;
    }

    public String getEmail(){ return email;}

    public int getAuthority(){
        return authority;
    }

    public Bitmap getPhoto(){
        return photo;
    }

    public void setUserId(String userId){
        this.userId = userId;
    }

    public String getUserId(){
        return userId;
    }

}
