/*
 * Paged list data kept as raw strings, with an int begin and a finish flag.
 */
package cn.lanrabex.social.library.bean;

public class BaseListBean  {

    public String recommendUsers;
    public String list;
    public String users;
    public int begin;

    public boolean isFinish;

}
