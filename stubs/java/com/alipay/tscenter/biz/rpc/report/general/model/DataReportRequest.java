/*
 * Stand-in for the security service's data report request (com.alipay.tscenter), which no registry
 * serves here; the project reads and sets none of its fields.
 */
package com.alipay.tscenter.biz.rpc.report.general.model;

public class DataReportRequest {
}
