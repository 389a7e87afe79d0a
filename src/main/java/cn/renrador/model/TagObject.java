/*
 * A tag and its video count; only Name is URL-decoded, and Count stays as parsed.
 */
package cn.renrador.model;

import cn.renrador.utils.StringUtil;

public class TagObject extends HttpResponseObject {
    public String Name;
    public int Count;

    @Override
    public void decodeString() {
        Name = StringUtil.getDecodeStr(Name);
    }
}
