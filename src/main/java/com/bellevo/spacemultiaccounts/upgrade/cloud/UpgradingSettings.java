/*
 * Holds upgrade settings: version numbers and flags, a download URL, and one set of popup texts
 * for each supported language. Each field has a plain getter and setter, so a bean-style mapper
 * can fill it by property name. Numeric settings start at -1 and the URL starts empty, so those
 * defaults remain when a value is never set. Every language entry is its own subclass of
 * UpgradeLanguageBaseBean and adds nothing to it, so all languages carry the same six strings.
 */
package com.bellevo.spacemultiaccounts.upgrade.cloud;

public class UpgradingSettings {

    /**
     * Language fields have no initializer and stay null unless set, so a caller must null-check
     * the entry for a language that was not supplied.
     */
    private ChineseUpgradeMsgBean chinese;
    private EnglishUpgradeMsgBean english;
    private FrenchUpgradeMsgBean french;
    private JapanUpgradeMsgBean japanese;
    private KoreanUpgradeMsgBean korean;
    private RussiaUpgradeMsgBean russian;
    private SpanishUpgradeMsgBean spanish;
    private TraChineseUpgradeMsgBean traChinese;
    private CroatianUpgradeMsgBean croatian;
    private DanishUpgradeMsgBean danish;
    private HindiUpgradeMsgBean hindi;

    /**
     * Declared apart from the other languages but of the same shape; the position of a field has
     * no effect on its getter or setter.
     */
    private SlovakiaUpgradeMsgBean slovakia;

    private TurkeyUpgradeMsgBean turkey;

    public SlovakiaUpgradeMsgBean getSlovakia() {
        return slovakia;
    }

    public void setSlovakia(SlovakiaUpgradeMsgBean slovakia) {
        this.slovakia = slovakia;
    }

    public TurkeyUpgradeMsgBean getTurkey() {
        return turkey;
    }

    public void setTurkey(TurkeyUpgradeMsgBean turkey) {
        this.turkey = turkey;
    }

    /**
     * Vietnam is another language entry declared among the accessors; it follows the same
     * null-unless-set rule as the fields above.
     */
    private VietnamUpgradeMsgBean vietnam;

    public VietnamUpgradeMsgBean getVietnam() {
        return vietnam;
    }

    public void setVietnam(VietnamUpgradeMsgBean vietnam) {
        this.vietnam = vietnam;
    }

    public ChineseUpgradeMsgBean getChinese() {
        return chinese;
    }

    public void setChinese(ChineseUpgradeMsgBean chinese) {
        this.chinese = chinese;
    }

    public TraChineseUpgradeMsgBean getTraChinese() {
        return traChinese;
    }

    public void setTraChinese(TraChineseUpgradeMsgBean traChinese) {
        this.traChinese = traChinese;
    }

    public CroatianUpgradeMsgBean getCroatian() {
        return croatian;
    }

    public void setCroatian(CroatianUpgradeMsgBean croatian) {
        this.croatian = croatian;
    }

    public DanishUpgradeMsgBean getDanish() {
        return danish;
    }

    public void setDanish(DanishUpgradeMsgBean danish) {
        this.danish = danish;
    }

    public RussiaUpgradeMsgBean getRussian() {
        return russian;
    }

    public void setRussian(RussiaUpgradeMsgBean russian) {
        this.russian = russian;
    }

    public JapanUpgradeMsgBean getJapanese() {
        return japanese;
    }

    public void setJapanese(JapanUpgradeMsgBean japanese) {
        this.japanese = japanese;
    }

    public EnglishUpgradeMsgBean getEnglish() {
        return english;
    }

    public void setEnglish(EnglishUpgradeMsgBean english) {
        this.english = english;
    }

    public FrenchUpgradeMsgBean getFrench() {
        return french;
    }

    public void setFrench(FrenchUpgradeMsgBean french) {
        this.french = french;
    }

    public KoreanUpgradeMsgBean getKorean() {
        return korean;
    }

    public void setKorean(KoreanUpgradeMsgBean korean) {
        this.korean = korean;
    }

    public SpanishUpgradeMsgBean getSpanish() {
        return spanish;
    }

    public void setSpanish(SpanishUpgradeMsgBean spanish) {
        this.spanish = spanish;
    }

    public HindiUpgradeMsgBean getHindi() {
        return hindi;
    }

    public void setHindi(HindiUpgradeMsgBean hindi) {
        this.hindi = hindi;
    }

    /**
     * All numbers default to -1, so a getter returning -1 means the setter was never called for
     * that value.
     */
    private long verCode = -1;
    private long versionNewEnough = -1;
    private long versionTooOld = -1;
    private int notifyInterval = -1;
    /**
     * Stored as an int rather than a boolean, so -1 is available as a third state besides any set
     * value.
     */
    private int isBnotifyWifiNeed = -1;
    private int autoUpdate = -1;
    /**
     * Empty rather than null by default, so getApkUrl returns "" when no URL was set.
     */
    private String apkUrl = "";

    public int getAutoUpdate() {
        return autoUpdate;
    }

    public void setAutoUpdate(int autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    public long getVersionNewEnough() {
        return versionNewEnough;
    }

    public void setVersionNewEnough(long versionNewEnough) {
        this.versionNewEnough = versionNewEnough;
    }

    public long getVersionTooOld() {
        return versionTooOld;
    }

    public void setVersionTooOld(long versionTooOld) {
        this.versionTooOld = versionTooOld;
    }

    public int getNotifyInterval() {
        return notifyInterval;
    }

    public void setNotifyInterval(int notifyInterval) {
        this.notifyInterval = notifyInterval;
    }

    public int getIsBnotifyWifiNeed() {
        return isBnotifyWifiNeed;
    }

    public void setIsBnotifyWifiNeed(int isBnotifyWifiNeed) {
        this.isBnotifyWifiNeed = isBnotifyWifiNeed;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public void setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
    }

    public long getVerCode() {
        return verCode;
    }

    public void setVerCode(long verCode) {
        this.verCode = verCode;
    }

    /**
     * Common shape for every language: three A/B pairs of strings, each starting as "" so that
     * getters return null only if a setter was given null.
     */
    public static class UpgradeLanguageBaseBean {

        private String titleA = "";
        private String titleB = "";
        private String tipA = "";
        private String tipB = "";
        private String buttonA = "";
        private String buttonB = "";

        public String getTitleA() {
            return titleA;
        }

        public void setTitleA(String titleA) {
            this.titleA = titleA;
        }

        public String getTitleB() {
            return titleB;
        }

        public void setTitleB(String titleB) {
            this.titleB = titleB;
        }

        public String getTipA() {
            return tipA;
        }

        public void setTipA(String tipA) {
            this.tipA = tipA;
        }

        public String getTipB() {
            return tipB;
        }

        public void setTipB(String tipB) {
            this.tipB = tipB;
        }

        public String getButtonA() {
            return buttonA;
        }

        public void setButtonA(String buttonA) {
            this.buttonA = buttonA;
        }

        public String getButtonB() {
            return buttonB;
        }

        public void setButtonB(String buttonB) {
            this.buttonB = buttonB;
        }
    }


    /**
     * The subclasses below add no members; adding a language means a new subclass, a field above,
     * and a getter/setter pair named after that field.
     */
    public static class EnglishUpgradeMsgBean extends UpgradeLanguageBaseBean {
    }

    public static class FrenchUpgradeMsgBean extends UpgradeLanguageBaseBean {
    }

    public static class KoreanUpgradeMsgBean extends UpgradeLanguageBaseBean {
    }

    public static class SpanishUpgradeMsgBean extends UpgradeLanguageBaseBean {
    }

    public static class JapanUpgradeMsgBean extends UpgradeLanguageBaseBean {
    }

    public static class RussiaUpgradeMsgBean extends UpgradeLanguageBaseBean {
    }

    public static class DanishUpgradeMsgBean extends UpgradeLanguageBaseBean {
    }

    public static class CroatianUpgradeMsgBean extends UpgradeLanguageBaseBean {
    }

    public static class SlovakiaUpgradeMsgBean extends UpgradeLanguageBaseBean {
    }

    public static class TurkeyUpgradeMsgBean extends UpgradeLanguageBaseBean {
    }

    public static class VietnamUpgradeMsgBean extends UpgradeLanguageBaseBean {
    }

    public static class ChineseUpgradeMsgBean extends UpgradeLanguageBaseBean {
    }

    public static class TraChineseUpgradeMsgBean extends UpgradeLanguageBaseBean {
    }

    public static class HindiUpgradeMsgBean extends UpgradeLanguageBaseBean {
    }


}
