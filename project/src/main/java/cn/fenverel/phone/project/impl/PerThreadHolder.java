package cn.fenverel.phone.project.impl;

final class PerThreadHolder extends ThreadLocal {

    @Override
    protected CookieDateFormat initialValue() {
        CookieDateFormat rfc1036 = new CookieDateFormat(null);
        return rfc1036;
    }
}
