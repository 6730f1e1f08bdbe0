/*
 * Acts as a Selenium wait condition: on each poll it runs a fixed JavaScript snippet in the
 * current page and reports true only when the result equals a fixed expected string. The script
 * and the expected value both come from scriptStrings, which is filled once when the class loads.
 */
package cn.fenverel.phone.project.impl;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.support.ui.ExpectedCondition;

/**
 * 执行一段脚本并将其结果与预期值比较的等待条件
 */
class ScriptResultCondition implements ExpectedCondition<Boolean> {

    /** 所属的页面管理器实例 */
    final PhantomWebPageManager owner;
    
    private static final String[] scriptStrings = { decode(""),

    decode(""),

    };

    /** 构造器 */
    ScriptResultCondition(PhantomWebPageManager owner) {
        this.owner = owner;
    }

    /**
     * 执行脚本，判断返回值是否等于预期值
     */
    public Boolean apply(WebDriver driver) {
        // A result that is not an equal String yields false, so the wait keeps polling; a null
        // result makes the equals call throw NullPointerException instead.
        return ((JavascriptExecutor) driver).executeScript(scriptStrings[0])
                .equals(scriptStrings[1]);
    }

    /**
     * 按位异或还原字符串常量
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // Same cyclic five-key XOR as the other decode methods here, with this class's own keys.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 77;
                    break;
                case 1:
                    key = 52;
                    break;
                case 2:
                    key = 10;
                    break;
                case 3:
                    key = 77;
                    break;
                default:
                    key = 38;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
