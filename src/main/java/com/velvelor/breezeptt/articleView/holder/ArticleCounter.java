/*
 * Declares an abstract type whose subclasses report an integer count.
 */
package com.velvelor.breezeptt.articleView.holder;

abstract public class ArticleCounter {
    public abstract int count();
}
