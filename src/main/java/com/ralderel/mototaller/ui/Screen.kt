/*
 * Lists the top-level screens the workshop UI can switch between.
 */
package com.ralderel.mototaller.ui

enum class Screen { DASHBOARD, RECEPTION, CUSTOMERS, MOTORCYCLES, INVENTORY, ORDERS, SETTINGS }
