/*
 * Plain holder of an on/off int and a beauty strength.
 */
package cn.lanrabex.social.library.Utils;

public class BeautifyInfo
{
    public int m_iEnable;           //开关，用于表示是否启用该功能
    public int m_iValue;            //美颜强度
}
