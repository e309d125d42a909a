// Web UI module of the SQL historian: it adds no pages of its own.
System.register([], function (_export) {
    return {
        execute: function () {
            _export("default", {});
        }
    };
});
