package cn.fenverel.phone.api;

/**
 * 标记：实现者按特殊前缀区分请求参数
 */
public interface SpecialParamPrefix {
}
