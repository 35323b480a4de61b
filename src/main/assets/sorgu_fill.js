// Beyanname numarasını portalın alanına yazar; __NO__ SorguActivity'de tırnaklı numarayla değişir.
(function(){var n=document.getElementById('txtBeyannameNo');if(n)n.value=__NO__;})();
