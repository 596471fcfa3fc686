/*
 * Holds one item line of a custom print area as six string fields, with a nested builder that
 * offers two spellings for each field. The builder's setX and bare-name x(value) methods write the
 * same field and return the builder for chaining, while getX and x() read it. build passes the
 * collected values to the six-argument constructor. No field is checked, so any value never set
 * stays null, and num is kept as text, such as "5".
 */
package com.sytenix.api.cainiao.link.print.custom;

public class CloudPrintProduct {
    private String it;
    private String code;
    private String desc;
    private String location;
    private String num;
    private String property;

    /**
     * Leaves every field null, so values come only through the setters.
     */
    public CloudPrintProduct() {
        super();
    }

    /**
     * The parameter order must match the call in build. Swapping two parameters here without
     * changing that call would store, for example, the code in desc.
     */
    public CloudPrintProduct(String it, String code, String desc, String location, String num, String property) {
        this.it = it;
        this.code = code;
        this.desc = desc;
        this.location = location;
        this.num = num;
        this.property = property;
    }

    public String getIt() {
        return it;
    }

    public void setIt(String it) {
        this.it = it;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    /**
     * Each call returns a new builder, so separate chains share no state.
     */
    public static builder builder() {
        return new builder();
    }

    public static class builder {
        private String it;
        private String code;
        private String desc;
        private String location;
        private String num;
        private String property;

        public String getIt() {
            return it;
        }

        public builder setIt(String it) {
            this.it = it;
            return this;
        }

        public String it() {
            return it;
        }

        /**
         * Writes the same field as setIt, so the later call wins: setIt("a").it("b") leaves "b".
         */
        public builder it(String it) {
            this.it = it;
            return this;
        }

        public String getCode() {
            return code;
        }

        public builder setCode(String code) {
            this.code = code;
            return this;
        }

        public String code() {
            return code;
        }

        public builder code(String code) {
            this.code = code;
            return this;
        }

        public String getDesc() {
            return desc;
        }

        public builder setDesc(String desc) {
            this.desc = desc;
            return this;
        }

        public String desc() {
            return desc;
        }

        public builder desc(String desc) {
            this.desc = desc;
            return this;
        }

        public String getLocation() {
            return location;
        }

        public builder setLocation(String location) {
            this.location = location;
            return this;
        }

        public String location() {
            return location;
        }

        public builder location(String location) {
            this.location = location;
            return this;
        }

        public String getNum() {
            return num;
        }

        public builder setNum(String num) {
            this.num = num;
            return this;
        }

        public String num() {
            return num;
        }

        public builder num(String num) {
            this.num = num;
            return this;
        }

        public String getProperty() {
            return property;
        }

        public builder setProperty(String property) {
            this.property = property;
            return this;
        }

        public String property() {
            return property;
        }

        public builder property(String property) {
            this.property = property;
            return this;
        }

        /**
         * Copies the current values into a new product. The builder is not reset, so calling build
         * again gives a second object with the same values. Later changes to the builder do not
         * reach products already built.
         */
        public CloudPrintProduct build() {
            return new CloudPrintProduct(this.it, this.code, this.desc, this.location, this.num, this.property);
        }
    }
}
