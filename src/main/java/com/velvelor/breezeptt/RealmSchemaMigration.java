/*
 * Upgrades the Realm database schema one version at a time. Each block handles one version and
 * then bumps oldVersion, so a database opened at version 0 passes through every later block in the
 * same call. The steps add the MonitorArticleItem class, a pttHost field on three record classes,
 * a Draft class, and user and counter fields. New fields on existing rows are filled with fixed
 * values through transform.
 */
package com.velvelor.breezeptt;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

public class RealmSchemaMigration implements RealmMigration {
    @Override
    public void migrate(final DynamicRealm realm, long oldVersion, long newVersion) {

        RealmSchema schema = realm.getSchema();

        /**
         * Version 0 to version 1, create MonitorArticleItem.
         * Version 0 is the initial version of our database.
         */
        if (oldVersion == 0) {
            // startMonitorTime is declared as a boxed Integer, which Realm makes nullable, so
            // setNullable(false) turns it into a required field.
            schema.create("MonitorArticleItem")
                    .addField("boardName", String.class)
                    .addField("AID", String.class)
                    .addField("subject", String.class)
                    .addField("author", String.class)
                    .addField("DateTime", String.class)
                    .addField("hasUpdate", boolean.class)
                    .addField("startMonitorTime", Integer.class)
                    .setNullable("startMonitorTime", false);
            // The increment lets the version 1 block run next in this same call.
            oldVersion ++;
        }

        /**
         * Version 1 to version 2 migration, add the pttHost field to existing records.
         */
        if (oldVersion == 1) {

            // transform visits every existing row of the class, so rows stored before this step
            // get pttHost set to ptt rather than holding no host.
            schema.get("BoardVisitedRecord")
                    .addField("pttHost", String.class, FieldAttribute.INDEXED)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject objectSchema) {
                            objectSchema.set("pttHost", "ptt");
                        }
                    });

            RealmObjectSchema articleReadRecord = schema.get("ArticleReadRecord");
            articleReadRecord
                    .addField("pttHost", String.class, FieldAttribute.INDEXED)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject objectSchema) {
                            objectSchema.set("pttHost", "ptt");
                        }
                    });
            // readTime gets a search index in the same step.
            articleReadRecord.addIndex("readTime");

            // MonitorArticleItem exists here either from the block above or from an earlier
            // upgrade, so it is fetched rather than created.
            schema.get("MonitorArticleItem")
                    .addField("pttHost", String.class, FieldAttribute.INDEXED)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject objectSchema) {
                            objectSchema.set("pttHost", "ptt");
                        }
                    });

            oldVersion ++;
        }

        /*
         * Version 2 to version 3 migration, add Draft and the userid fields.
         */
        if (oldVersion == 2) {

            // Draft is keyed by its string ID, and the host, user, type and update-time fields are
            // indexed for queries.
            schema.create("Draft")
                    .addField("ID", String.class, FieldAttribute.PRIMARY_KEY)
                    .addField("pttHost", String.class, FieldAttribute.INDEXED)
                    .addField("userid", String.class, FieldAttribute.INDEXED)
                    .addField("type", String.class, FieldAttribute.INDEXED)
                    .addField("updateTime", long.class, FieldAttribute.INDEXED)
                    .addField("title", String.class)
                    .addField("content", String.class)
                    .addField("contentSpans", String.class)
                    .addField("receiver", String.class)
                    .addField("board", String.class)
                    .addField("articleAID", String.class)
                    .addField("mailID", int.class);

            // String fields added by addField are nullable in Realm and start out null on old
            // rows. Every existing read record is therefore given action read and an empty userid.
            schema.get("ArticleReadRecord")
                    .addField("action", String.class, FieldAttribute.INDEXED)
                    .addField("userid", String.class, FieldAttribute.INDEXED)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject objectSchema) {
                            objectSchema.set("action", "read");
                            objectSchema.set("userid", "");
                        }
                    });

            schema.get("BoardVisitedRecord")
                    .addField("userid", String.class, FieldAttribute.INDEXED)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject objectSchema) {
                            objectSchema.set("userid", "");
                        }
                    });

            // Articles already being monitored start with both thread counters at 0 and an empty
            // userid, matching the userid backfill of the other classes in this step.
            schema.get("MonitorArticleItem")
                    .addField("userid", String.class, FieldAttribute.INDEXED)
                    .addField("unreadThreadArticleCount", int.class)
                    .addField("totalThreadArticleCount", int.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject objectSchema) {
                            objectSchema.set("userid", "");
                            objectSchema.set("unreadThreadArticleCount", 0);
                            objectSchema.set("totalThreadArticleCount", 0);
                        }
                    });
        }
    }
}
