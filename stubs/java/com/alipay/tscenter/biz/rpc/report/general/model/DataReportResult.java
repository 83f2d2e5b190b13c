/*
 * Stand-in for the security service's data report result (com.alipay.tscenter), which no registry
 * serves here; the project reads none of its fields.
 */
package com.alipay.tscenter.biz.rpc.report.general.model;

public class DataReportResult {
}
