/*
 * A plain settings object for a ledger's bill period, banner and budgets. Its defaults are a
 * monthly cycle from day 1, the balance shown and no budget.
 */
package com.quavatra.bill.module.settings.account.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's bill settings, kept as JSON by UserSettings: the period cycle and its start day, the
 * budget shown in the bill banner, and the budgets per group of categories.
 */
public class UserSettingModel {

    /**
     * Never null, since UserSettings reads the key back with getString and stops at a missing one.
     */
    public String accountName = "";

    public int accountColor = 1;

    /**
     * 0 by month (beginning on startDay), 1 by year, 2 everything.
     */
    public int cycle = 0;

    /**
     * Day of the month a cycle-0 period begins on, from 1 to 28.
     */
    public int startDay = 1;

    /**
     * When set, the banner shows the budget left instead of the balance.
     */
    public boolean showBudget = false;

    /**
     * The budget of one period as text, empty when none is set.
     */
    public String totalBudget = "";

    /**
     * 分类预算
     */
    public List<BudgetClassifyBean> list = new ArrayList<BudgetClassifyBean>();

    /**
     * A budget for a group of expense categories: classify holds their names and picList their
     * picIndex values, in the same order.
     */
    public static class BudgetClassifyBean {
        /**
         * Kept as text, like totalBudget.
         */
        public String budget;
        public String name;
        /**
         * Runs parallel to picList: classify.get(i) and picList.get(i) describe the same category,
         * so every add or remove must change both lists.
         */
        public List<String> classify = new ArrayList<String>();
        public List<Integer> picList = new ArrayList<Integer>();
    }
}
