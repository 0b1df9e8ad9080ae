/*
 * Pairs a UserInfo with a sortLetters string; the class holds both references but does no ordering
 * of its own.
 */
package cn.lanrabex.social.library.bean;

public  class SortModel {

    private UserInfo userInfo;
    private String sortLetters;

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

}
