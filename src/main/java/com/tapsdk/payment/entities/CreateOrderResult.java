package com.tapsdk.payment.entities;

public class CreateOrderResult {
    /* The cashier page of the new order. */
    public String payUrl;

    public CreateOrderResult(String payUrl) {
        this.payUrl = payUrl;
    }
}
