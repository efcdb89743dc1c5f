// Stand-in for Realm Java: the accessor interface Realm generates for model class
// com.velvelor.breezeptt.model.ArticleReadRecord (its realmGet$/realmSet$ methods).
package io.realm;

public interface com_velvelor_breezeptt_model_ArticleReadRecordRealmProxyInterface {
    String realmGet$pttHost();
    void realmSet$pttHost(String value);
    String realmGet$userid();
    void realmSet$userid(String value);
    long realmGet$readTime();
    void realmSet$readTime(long value);
    String realmGet$DateTime();
    void realmSet$DateTime(String value);
    String realmGet$author();
    void realmSet$author(String value);
    String realmGet$boardName();
    void realmSet$boardName(String value);
    String realmGet$subject();
    void realmSet$subject(String value);
    String realmGet$AID();
    void realmSet$AID(String value);
    String realmGet$action();
    void realmSet$action(String value);
}
