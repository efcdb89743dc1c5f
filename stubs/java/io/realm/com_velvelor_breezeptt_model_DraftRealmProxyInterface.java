// Stand-in for Realm Java: the accessor interface Realm generates for model class
// com.velvelor.breezeptt.model.Draft (its realmGet$/realmSet$ methods).
package io.realm;

public interface com_velvelor_breezeptt_model_DraftRealmProxyInterface {
    String realmGet$ID();
    void realmSet$ID(String value);
    String realmGet$pttHost();
    void realmSet$pttHost(String value);
    String realmGet$receiver();
    void realmSet$receiver(String value);
    String realmGet$title();
    void realmSet$title(String value);
    String realmGet$type();
    void realmSet$type(String value);
    String realmGet$board();
    void realmSet$board(String value);
    String realmGet$userid();
    void realmSet$userid(String value);
    String realmGet$articleAID();
    void realmSet$articleAID(String value);
    int realmGet$mailID();
    void realmSet$mailID(int value);
    long realmGet$updateTime();
    void realmSet$updateTime(long value);
    String realmGet$content();
    void realmSet$content(String value);
    String realmGet$contentSpans();
    void realmSet$contentSpans(String value);
}
